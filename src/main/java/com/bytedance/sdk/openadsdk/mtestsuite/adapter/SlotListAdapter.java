/*
 * Holds the callback rows of the slot detail screen. setData puts in the expected list, and each
 * add method appends a new row and refreshes, so a callback that fires shows as an extra row after
 * the expected one rather than replacing it; clear empties the list.
 */
package com.bytedance.sdk.openadsdk.mtestsuite.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.api.model.PAGAdEcpmInfo;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;
import com.bytedance.sdk.openadsdk.mtestsuite.R;
import com.bytedance.sdk.openadsdk.mtestsuite.loader.ShowableAd;
import com.bytedance.sdk.openadsdk.mtestsuite.model.CallbackItem;

import java.util.List;

/**
 * A slot's callback list: the callbacks its ad type reports, then each one as it comes.
 */
public class SlotListAdapter extends ListDataAdapter<CallbackItem> {

    public SlotListAdapter(Context context) {
        super(context);
    }

    public void setData(List<CallbackItem> list) {
        setItems(list);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addCallback(String event) {
        add(new CallbackItem(event, null, CallbackItem.STATE_CALLED));
    }

    public void addErrorCallback(String event, PAGErrorModel errorModel) {
        // The detail reads "code: message", e.g. code 40 with message "x" gives "40: x"; a null
        // error gives no detail.
        String detail = errorModel == null ? null : errorModel.getErrorCode() + ": " + errorModel.getErrorMessage();
        add(new CallbackItem(event, detail, CallbackItem.STATE_ERROR));
    }

    public void addAdCallback(String event, ShowableAd ad) {
        // The ad must not be null; its revenue info is null before a load, and then the row has no
        // detail.
        PAGAdEcpmInfo info = ad.getEcpmInfo();
        String detail = info == null ? null
                : info.getAdnName() + " · " + info.getPlacement() + " · revenue " + info.getRevenue();
        add(new CallbackItem(event, detail, CallbackItem.STATE_CALLED));
    }

    private void add(CallbackItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    @Override
    protected void bind(CallbackItem item, View row, TextView title, TextView desc, TextView status) {
        title.setText(item.getName());
        desc.setText(item.getDetail());
        // The description is hidden when the detail is null or empty, so such rows show only the
        // title.
        desc.setVisibility(TextUtils.isEmpty(item.getDetail()) ? View.GONE : View.VISIBLE);
        if (item.getState() == CallbackItem.STATE_CALLED) {
            showStatus(status, "Called", R.color.tt_mtestsuite_green);
        } else if (item.getState() == CallbackItem.STATE_ERROR) {
            showStatus(status, "Error", R.color.tt_mtestsuite_red);
        } else {
            showStatus(status, "Expected", R.color.tt_mtestsuite_gray);
        }
    }
}
