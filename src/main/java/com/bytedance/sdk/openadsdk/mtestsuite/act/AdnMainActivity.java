/*
 * Lists the ad network configs returned by AdnInfoProvider in a ListView through AdnListAdapter.
 * onCreate must create the adapter before loadAdnList, which hands the configs to it.
 */
package com.bytedance.sdk.openadsdk.mtestsuite.act;

import android.os.Bundle;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.mtestsuite.R;
import com.bytedance.sdk.openadsdk.mtestsuite.adapter.AdnListAdapter;
import com.bytedance.sdk.openadsdk.mtestsuite.util.AdnInfoProvider;

public class AdnMainActivity extends BaseActivity {

    public ListView adnList;

    public AdnListAdapter adnAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.tt_activity_adn_main;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adnList = this.findViewById(R.id.adn_list);

        this.initTitle("ADN SDK integration information", true);
        initAdapter();
        setupPlaceholder();
        loadAdnList();
    }

    public final void loadAdnList() {
        // Fetched once from onCreate; nothing in this class reloads the list later.
        adnAdapter.setData(AdnInfoProvider.getAdnConfigs());
    }

    public final void initAdapter() {
        adnAdapter = new AdnListAdapter(this);
        adnList.setAdapter(adnAdapter);
    }

    public final void setupPlaceholder() {
    }

}
