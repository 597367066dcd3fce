/*
 * Shows HTML content in a WebView, with a scan button under it that opens the QR scanner and then
 * a browser. The button first asks PermissionHelper for camera permission. If the camera check
 * passes, it starts CaptureActivity for a result with request code 0; otherwise it shows an alert.
 * onActivityResult matches that same code, reads the scanned text and opens it only when it is an
 * http or https link. Metrics are sent on each capture launch and on each successful scan.
 */
package com.allevan.android.goevent.modules.qrscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCCameraUtils;
import com.allevan.android.goevent.gcframework.util.GCHtmlUtils;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.util.GCViewUtils;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.allevan.android.goevent.goframework.web.WebContentFragment;

import java.util.Locale;

public class QRCodeFragment extends WebContentFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With no container there is nowhere to attach the layout, so no view is built.
        if (container == null) {
            return null;
        }

        final View view = inflater.inflate(R.layout.qrcode, container, false);
        final StatefulView statefulView = (StatefulView) view.findViewById(R.id.stateful_view);
        final WebView webView = (WebView) view.findViewById(R.id.web_view);

        // The WebView starts hidden while the stateful view shows the loading text; JavaScript is
        // enabled for the prepared HTML.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVisibility(View.GONE);
        webView.setBackgroundColor(GOColorManager.from(getContext()).getColor("application_general_background"));
        webView.setWebViewClient(new LocalContentViewClient());
        statefulView.setLoadingText(GOTextManager.from(getContext()).getString(110));
        statefulView.setState(StatefulView.STATE_LOADING);

        final Button scanBtn = (Button) view.findViewById(R.id.btn_qrcode_scan);
        scanBtn.setCompoundDrawablesWithIntrinsicBounds(
            GOImageManager.from(getContext()).getDesignDrawable("qrcode_scan"), null, null, null);
        scanBtn.setTextColor(GOColorManager.from(getContext()).getButtonTextColorStateList());
        GCViewUtils.setBackground(scanBtn, GOColorManager.from(getContext()).getButtonBackgroundRectDrawable(true));
        scanBtn.setText(GOTextManager.from(getContext()).getString(103700));
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.with(getActivity()).checkCameraPermission(new PermissionHelper.SimpleRequestPermissionListener() {
                    @Override
                    public void onRequestPermissions() {
                        // The scanner is launched only when this camera check passes; otherwise a
                        // non-cancelable alert appears whose single neutral button just dismisses
                        // it.
                        if (GCCameraUtils.checkCameraAvailable(0)) {
                            try {
                                // The capture view is logged before the launch, so it is recorded
                                // even if no activity can handle the intent.
                                GOMetricsManager.from(getContext()).sendView("/qrcode/capture");

                                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                                // Request code 0 is the value onActivityResult tests for; changing
                                // one without the other drops every scan result.
                                startActivityForResult(intent, 0);
                            }
                            catch (ActivityNotFoundException anfe) {
                            }
                        }
                        else {
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            };

                            GOTextManager textManager = GOTextManager.from(getActivity());
                            new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(textManager.getString(112))
                                .setMessage(textManager.getString(106105))
                                .setNeutralButton(textManager.getString(100), listener).show();
                        }
                    }
                });
            }
        });

        // The HTML comes from text entry 103701, and this fragment is passed in as the receiver of
        // the prepared content.
        String HTMLCode = GOTextManager.from(getContext()).getString(103701);
        GCHtmlUtils.startPreparingWebContent(getContext(), HTMLCode, this);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Scans with another request code, or that are cancelled (any result other than
        // RESULT_OK), are ignored and send no metrics.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");

                // Only http and https links, in any letter case, are opened; any other scanned text
                // shows the error toast instead of a browser intent. The scheme is lowercased, as
                // intent filters match schemes case-sensitively.
                Uri uri = Uri.parse(contents).normalizeScheme();
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    String cleanMetricsUrl = GOMetricsManager.encodeUrlTheMetricsWay(contents);
                    GOMetricsManager.from(getContext()).sendView(String.format(Locale.US, "/external/%s", cleanMetricsUrl));

                    Intent brwIntent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        // With no app able to view the link, ActivityNotFoundException leads to
                        // the same error toast as a non-web scan.
                        startActivity(brwIntent);
                    }
                    catch (ActivityNotFoundException anfe) {
                        showScanError();
                    }
                }
                else {
                    showScanError();
                }

                // The scan event is sent for every successful scan, whether the link opened or
                // not, and carries the raw scanned text.
                GOMetricsManager.from(getActivity()).sendEvent("entertainment_qrcode", "scan", contents, null);
            }
        }
    }

    /**
     * Shows a short toast with text 103702 and the "ERROR_DEFAULT" style key.
     */
    private void showScanError() {
        GOTextManager textManager = GOTextManager.from(getContext());
        GCToastUtils.showShortToast(getContext(), textManager.getString(103702), "ERROR_DEFAULT");
    }

    @Override
    public String getMetricsViewName() {
        // The capture screen is logged separately as "/qrcode/capture".
        return "/qrcode";
    }
}
