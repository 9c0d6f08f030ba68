/*
 * Builds the main list from three kinds of rows and binds each by its runtime type. setData places
 * the given ADN configs first, then the heading string, then the ad units AdnInfoProvider reads
 * from the SDK. bind shows name and key for an ADN, id and type name for a unit, and sets a click
 * that opens the matching detail screen.
 */
package com.bytedance.sdk.openadsdk.mtestsuite.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mtestsuite.act.AdRitDetailActivity;
import com.bytedance.sdk.openadsdk.mtestsuite.act.AdnDetailActivity;
import com.bytedance.sdk.openadsdk.mtestsuite.model.AdRitInfo;
import com.bytedance.sdk.openadsdk.mtestsuite.model.AdnConfig;
import com.bytedance.sdk.openadsdk.mtestsuite.util.AdTypeUtils;
import com.bytedance.sdk.openadsdk.mtestsuite.util.AdnInfoProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The main list: the ADNs, then a heading and the ad units. An ADN opens its integration details,
 * an ad unit its slots.
 */
public class AdnListAdapter extends ListDataAdapter<Object> {

    private static final String AD_UNITS = "Ad Units";

    public AdnListAdapter(Context context) {
        super(context);
    }

    public void setData(List<AdnConfig> list) {
        // Example: two ADNs and three units give six rows, with the heading at position 2.
        List<Object> rows = new ArrayList<Object>(list);
        rows.add(AD_UNITS);
        rows.addAll(AdnInfoProvider.getRitInfos());
        setItems(rows);
    }

    @Override
    protected void bind(Object item, View row, TextView title, TextView desc, TextView status) {
        final Intent intent;
        if (item instanceof AdnConfig) {
            AdnConfig adn = (AdnConfig) item;
            title.setText(adn.getAdnName());
            desc.setText(adn.getAdnKey());
            intent = new Intent(context, AdnDetailActivity.class).putExtra("adn_config", adn);
        } else if (item instanceof AdRitInfo) {
            AdRitInfo rit = (AdRitInfo) item;
            title.setText(rit.getRitId());
            desc.setText(AdTypeUtils.getAdTypeName(rit.getAdType()));
            intent = new Intent(context, AdRitDetailActivity.class).putExtra("rit_config", rit);
        } else {
            // Only the heading string reaches here; it gets no click listener, and getView has
            // already cleared any listener left from a recycled row.
            title.setText((String) item);
            desc.setText("");
            return;
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(intent);
            }
        });
    }
}
