/*
 * Shows one ad unit read from the rit_config intent extra: a header with its id and ad-type name
 * above a list of its slots, plus a button that asks the list adapter to load ads for them.
 * onCreate finishes the screen with a toast when the extra is missing; otherwise it runs
 * initHeader before bindListeners, because the load button only exists once the header is
 * inflated.
 */
package com.bytedance.sdk.openadsdk.mtestsuite.act;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.mtestsuite.R;
import com.bytedance.sdk.openadsdk.mtestsuite.adapter.AdRitListAdapter;
import com.bytedance.sdk.openadsdk.mtestsuite.model.AdRitInfo;
import com.bytedance.sdk.openadsdk.mtestsuite.util.AdTypeUtils;
import com.bytedance.sdk.openadsdk.mtestsuite.util.ToastUtils;

public class AdRitDetailActivity extends BaseActivity {

    public ListView listView;

    public AdRitInfo ritConfig;

    public AdRitListAdapter adapter;
    // 广告位信息
    public TextView ritIdText;
    public TextView adTypeText;
    public FrameLayout containerLayout;
    public View adLoadButton;

    @Override
    public int getLayoutId() {
        return R.layout.tt_activity_ad_rit;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = this.findViewById(R.id.slot_list);
        // 拿数据
        ritConfig = (AdRitInfo) getIntent().getSerializableExtra("rit_config");
        if (ritConfig == null) {
            ToastUtils.show(this, "No data, please try again later");
            finish();
            return;
        }
        this.initTitle("Ad Unit detail", true);
        initHeader();
        bindListeners();
    }

    public final void initHeader() {
        adapter = new AdRitListAdapter(this);
        listView.setAdapter(adapter);
        // Inflated against the list only to get its layout params; attachToRoot is false because
        // the view is added as a list header below instead.
        View ritInfoView = LayoutInflater.from(this).inflate(R.layout.tt_rit_info_layout, listView, false);
        ritIdText = ritInfoView.findViewById(R.id.rit_id);
        adTypeText = ritInfoView.findViewById(R.id.ad_type);
        containerLayout = ritInfoView.findViewById(R.id.container);
        adLoadButton = ritInfoView.findViewById(R.id.ad_load_btn);
        listView.addHeaderView(ritInfoView);
        ritIdText.setText(ritConfig.getRitId());
        adTypeText.setText(AdTypeUtils.getAdTypeName(ritConfig.getAdType()));
        adapter.setData(ritConfig.getSlots());
        // The header's container is handed to the adapter for the ads it loads.
        adapter.setAdContainer(containerLayout);
    }

    public final void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        adLoadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading is delegated entirely to the adapter, which holds the slots set in
                // initHeader.
                adapter.loadAds();
            }
        });
    }

}
