/*
 * Shows integration details for one ad network given as the adn_config extra: app id and key,
 * network SDK version and adapter version, with the manifest status row hidden. Each version comes
 * from one of two sources, chosen by AdnVersionUtils.usesMediationAdapter for the network type: a
 * PAGMAdapter registered in adapterMap under the network key, or direct version lookups by that
 * key. A row with a version is enabled; one without reads "Not integrated" and is disabled.
 */
package com.bytedance.sdk.openadsdk.mtestsuite.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.mediation.adapter.PAGMAdapter;
import com.bytedance.sdk.openadsdk.mtestsuite.R;
import com.bytedance.sdk.openadsdk.mtestsuite.model.AdnConfig;
import com.bytedance.sdk.openadsdk.mtestsuite.util.AdnVersionUtils;
import com.bytedance.sdk.openadsdk.mtestsuite.util.ToastUtils;

public class AdnDetailActivity extends BaseActivity {

    public AdnConfig adnConfig;

    public TextView appIdText;
    public TextView appKeyText;
    public TextView adnVersionText;
    public TextView adapterVersionText;
    public TextView manifestStatusText;

    @Override
    public int getLayoutId() {
        return R.layout.tt_activity_adn_detail;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adnConfig = (AdnConfig) getIntent().getSerializableExtra("adn_config");
        if (adnConfig == null) {
            ToastUtils.show(this, "No data, please try again later");
            finish();
            return;
        }
        // Runs only after the null check, so the config is available for the title.
        initTitle(adnConfig.getAdnName() + " integration information", true);
        appIdText = findViewById(R.id.app_id);
        appKeyText = findViewById(R.id.app_key);
        adnVersionText = findViewById(R.id.adn_version);
        adapterVersionText = findViewById(R.id.adapter_version);
        manifestStatusText = findViewById(R.id.manifest_status);

        showVersionInfo();
    }

    public final void showVersionInfo() {
        String appId = adnConfig.getAppId();
        // Null and empty values both fall back to a dash.
        if (!TextUtils.isEmpty(appId)) {
            appIdText.setText(appId);
        } else {
            appIdText.setText("—");
        }
        String appKey = adnConfig.getAppKey();
        if (!TextUtils.isEmpty(appKey)) {
            appKeyText.setText(appKey);
        } else {
            appKeyText.setText("—");
        }
        boolean useAdapter = AdnVersionUtils.usesMediationAdapter(adnConfig.getAdnType());
        // Looked up even when the adapter path is not used; its value only matters when useAdapter
        // is true.
        PAGMAdapter pagmAdapter = AdnVersionUtils.adapterMap.get(adnConfig.getAdnKey());
        if (useAdapter) {
            // In adapter mode both version rows depend on this one map entry, so a missing adapter
            // marks both as not integrated.
            if (pagmAdapter == null) {
                adnVersionText.setText("Not integrated");
                adnVersionText.setEnabled(false);
            } else {
                adnVersionText.setEnabled(true);
                adnVersionText.setSelected(false);
                adnVersionText.setText(pagmAdapter.getSDKVersionInfo());
            }
        } else {
            // Outside adapter mode the SDK and adapter versions are looked up separately, so one
            // row can show a version while the other reads Not integrated.
            String versionName = AdnVersionUtils.getSdkVersion(adnConfig.getAdnKey());
            if (!TextUtils.isEmpty(versionName)) {
                adnVersionText.setText(versionName);
                adnVersionText.setEnabled(true);
                adnVersionText.setSelected(false);
            } else {
                adnVersionText.setText("Not integrated");
                adnVersionText.setEnabled(false);
            }
        }
        if (useAdapter) {
            if (pagmAdapter == null) {
                adapterVersionText.setText("Not integrated");
                adapterVersionText.setEnabled(false);
            } else {
                adapterVersionText.setEnabled(true);
                adapterVersionText.setSelected(false);
                adapterVersionText.setText(pagmAdapter.getAdapterVersion());
            }
        } else {
            String versionName = AdnVersionUtils.getAdapterVersion(adnConfig.getAdnKey());
            if (!TextUtils.isEmpty(versionName)) {
                adapterVersionText.setText(versionName);
                adapterVersionText.setEnabled(true);
                adapterVersionText.setSelected(false);
            } else {
                adapterVersionText.setText("Not integrated");
                adapterVersionText.setEnabled(false);
            }
        }
        // Hidden on every path, whatever the config holds.
        manifestStatusText.setVisibility(View.GONE);
    }
}
