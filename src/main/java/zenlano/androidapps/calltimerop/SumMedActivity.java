/*
 * Shows a post-call summary with the balance and contact taken from the launching intent's extras,
 * and fills one ad slot. The constructor takes an ad from AdCacheRegistry, and onCreate renders
 * the labels and then picks the ad. The cached ad is shown when present, fresh and of a known
 * type; otherwise a new MoPub banner is loaded and attached once it arrives. A begin-balance
 * dialog calls back into onBalanceSet, which recomputes both balances and redraws the label.
 * onDestroy destroys the cached ad and the banner and clears the registry slot.
 */
package zenlano.androidapps.calltimerop;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.mopub.common.util.Views;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.NativeAd;
import com.mopub.network.Networking;

import zenlano.androidapps.calltimerop.ads.AdCacheRegistry;
import zenlano.androidapps.calltimerop.ads.AdHolder;
import zenlano.androidapps.calltimerop.ads.AdManager;
import zenlano.androidapps.calltimerop.utils.BeginBalanceDialog;

public class SumMedActivity extends Activity implements BeginBalanceDialog.BalanceDialogListener, BeginBalanceDialog.BalanceSetListener {

    private String contactName = null;
    /**
     * Balance shown on the first label line. onBalanceSet shifts it by the change in begin
     * balance.
     */
    private long currentBalance = 0;
    /**
     * Begin balance. Zero makes buildBalanceLabel show a prompt string instead of figures.
     */
    private long totalBalance = 0;
    private MoPubView bannerView;
    private TextView balanceView = null;
    private TextView contactView = null;
    /**
     * Set only when the intent carried a non-empty number. onDialClick redials only while this is
     * true.
     */
    private boolean hasPhoneNumber = false;
    private String phoneNumber = null;
    /**
     * Time of the latest onResume, which onPause compares against the 8-second threshold.
     */
    private long resumeTime = 0;
    final Activity activity = this;

    private final String adUnitId = "YOUR_AD_UNIT_ID";

    /**
     * Selects the branch in chooseAdType.
     */
    private int adMode;

    /**
     * Set to 2 when the cached banner is reused, and to 1 when a pending refresh forces a new
     * load.
     */
    private volatile int adState = 0;
    private volatile boolean nativeAdShown = false;
    /**
     * Set by the one-shot layout listener once the ad container has some part visible on screen.
     */
    private boolean adDisplayed = false;

    /**
     * Fetched in the constructor, so it may be null. showCachedAd handles null by loading a
     * banner.
     */
    private final AdHolder cachedAd;

    public SumMedActivity() {
        // Runs before onCreate, so this instance keeps whatever ad the registry held when it was
        // created.
        cachedAd = AdCacheRegistry.getInstance().getCachedAd();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turned back to false in both onPause and onDestroy.
        AdManager.getInstance().setSummaryVisible(true);

        setContentView(R.layout.activity_sum_hscroll);
        Intent intent = getIntent();
        // Missing extras default to 0, and a total of 0 selects the prompt text in the label.
        currentBalance = intent.getLongExtra("currentbl", 0);
        totalBalance = intent.getLongExtra("total", 0);
        phoneNumber = intent.getStringExtra("phonenumber");

        balanceView = (TextView) findViewById(R.id.tViewBL);
        if (balanceView != null) {

            balanceView.setText(buildBalanceLabel(totalBalance, currentBalance));
        }

        contactName = intent.getStringExtra("contactname");
        contactView = (TextView) findViewById(R.id.tViewContact);
        if (contactView != null) {

            // StringBuilder.append writes the text "null" for a null String, so the name and a
            // missing number are blanked first.
            if (contactName == null) {
                contactName = "";
            }
            contactView.setText(buildContactLabel(contactName, phoneNumber == null ? "" : phoneNumber));
        }

        // isEmpty is true for both null and "", so either leaves redial disabled.
        if (!TextUtils.isEmpty(phoneNumber)) {
            hasPhoneNumber = true;
        }

        chooseAdType();

    }

    private void chooseAdType() {
        // Fixed at 5, so every call goes to showCachedAd. The case 3/default branch runs only if
        // this value changes.
        adMode = 5;


        switch (adMode) {
            case 5:
                showCachedAd();
                break;
            case 3:
            default:
                loadMopubBanner();
        }
    }

    /**
     * Reuses an already-filled banner view. Autorefresh is switched off so the cached banner keeps
     * its current creative. A banner with no child views has no content, so a fresh load replaces
     * it.
     */
    private void showMopubBanner(Object ad) {

        bannerView = (MoPubView) ad;

        Log.d("CallTimer", "=== Showing BBANNER===");

        ViewGroup adLayout = (ViewGroup) findViewById(R.id.lLayoutAd);

        // Setting the container's own params again makes it request a layout pass.
        adLayout.setLayoutParams(adLayout.getLayoutParams());
        if (bannerView != null) {

            Log.d("CallTimer", "===Mopub View info: " + bannerView.getAutorefreshEnabled());

            if (bannerView.getChildCount() != 0) {
                try {
                    bannerView.setVisibility(View.VISIBLE);
                    bannerView.setAutorefreshEnabled(false);
                    adLayout.removeAllViews();
                    adLayout.addView(bannerView);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // loadMopubBanner overwrites bannerView with a newly inflated view.
                loadMopubBanner();
            }
        }

    }

    /**
     * Inflates a detached banner layout, sets the ad unit and listener, then requests an ad. The
     * whole inflated layout, not just the MoPubView, goes into the ad slot, and only once
     * onBannerLoaded fires. On failure the slot keeps what it had.
     */
    private void loadMopubBanner() {

        final View bannerLayout = LayoutInflater.from(this).inflate(R.layout.mopub_banner, null);

        if (bannerLayout != null) {
            bannerView = (MoPubView) bannerLayout.findViewById(R.id.adview);
        }

        if (bannerView != null) {

            bannerView.setAdUnitId(adUnitId);
            bannerView.setBannerAdListener(new MoPubView.BannerAdListener() {

                @Override
                public void onBannerLoaded(MoPubView banner) {

                    try {
                        ViewGroup mainLayout = (ViewGroup) SumMedActivity.this.findViewById(R.id.lLayoutAd);
                        mainLayout.setLayoutParams(mainLayout.getLayoutParams());
                        if (banner != null) {
                            // Remove all existing views before adding the banner
                            mainLayout.removeAllViews();

                            // The listener is registered before addView so the layout pass caused
                            // by adding the banner is the one it inspects.
                            waitForAdLayout();
                            mainLayout.addView(bannerLayout);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                    Log.e("CallTimer", "onBannerFailed: " + errorCode.toString());
                }


                @Override
                public void onBannerExpanded(MoPubView banner) {

                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {

                }

                @Override
                public void onBannerClicked(MoPubView banner) {

                }
            });

            // Ensure that we make the request using https.
            Networking.useHttps(true);
            try {
                bannerView.loadAd();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Adds a global-layout listener on the ad container. At the first layout pass it records
     * whether any part of the container is visible, then unregisters itself, so it fires once per
     * call.
     */
    private void waitForAdLayout() {
        final View adLayout = findViewById(R.id.lLayoutAd);
        final ViewTreeObserver obs = adLayout.getViewTreeObserver();
        if (obs != null && obs.isAlive()) {
            obs.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View rootView = getWindow().findViewById(android.R.id.content);
                    Rect vArea = new Rect();
                    rootView.getHitRect(vArea);

                    Rect adRect = new Rect();
                    if (adLayout != null)
                        adLayout.getHitRect(adRect);

                    // getLocalVisibleRect fills vArea with the container's visible portion and
                    // returns true only if some of it is on screen.
                    if (adLayout.getLocalVisibleRect(vArea)) {
                        Log.d("CallTimer", "==== AD DISPLAYED ====");
                        adDisplayed = true;
                    }

                    // The listener-removal method was renamed in API 16 (Jelly Bean). The old name
                    // is used below that level and the new one from it on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        removeLegacyListener(obs, this);
                    } else {
                        removeListener(obs, this);
                    }

                }

                private void removeLegacyListener(ViewTreeObserver obs, ViewTreeObserver.OnGlobalLayoutListener listener) {
                    obs.removeGlobalOnLayoutListener(listener);
                }


                @TargetApi(16)
                private void removeListener(ViewTreeObserver obs, ViewTreeObserver.OnGlobalLayoutListener listener) {
                    obs.removeOnGlobalLayoutListener(listener);
                }
            });

        }
    }


    /**
     * Picks how to fill the slot from the cached ad. A null ad, or one older than an hour, leads
     * to a fresh banner load. Otherwise the ad is placed according to its type: 3 is a MoPub
     * banner, 4 an AdMob AdView and 2 a MoPub native ad. Any other type leaves the slot as the
     * layout has it.
     */
    private void showCachedAd() {
        if (cachedAd == null) {
            Log.i("CallTimer", "===DynaAd  is Null ===");
            loadMopubBanner();
        } else {

            final long loadTime = cachedAd.getLoadTime();


            // A cached ad older than one hour is considered outdated
            if (System.currentTimeMillis() - loadTime > 3600000L) {
                Log.d("CallTimer", "===AD IS OUTDATE===");
                loadMopubBanner();
            } else {
                switch (cachedAd.getAdType()) {
                    case 3:
                        // While a banner refresh is still pending, the cached view is not reused
                        // and a new one is requested.
                        if (!AdManager.getInstance().isBannerRefreshPending()) {
                            adState = 2;

                            showMopubBanner(cachedAd.getAd());
                        } else {
                            adState = 1;

                            Log.d("CallTimer", "===Bbanner not yet updated==");
                            loadMopubBanner();
                        }
                        break;

                    case 4:
                        Log.i("CallTimer", "===BG Admob here==");
                        ViewGroup mainLayout = (ViewGroup) findViewById(R.id.lLayoutAd);
                        try {
                            AdView adView = (AdView) cachedAd.getAd();

                            if (mainLayout != null && adView != null) {
                                adView.setVisibility(View.VISIBLE);
                                mainLayout.removeAllViews();
                                // A view can have only one parent, so the AdView is detached from
                                // any earlier container before being added here.
                                if (adView.getParent() != null) {
                                    Views.removeFromParent(adView);
                                    mainLayout.addView(adView);
                                } else {
                                    mainLayout.addView(adView);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 2:
                        // The flag is set before the null checks, so it is true even when nothing
                        // ends up rendered.
                        nativeAdShown = true;
                        NativeAd nativeAd = (NativeAd) cachedAd.getAd();
                        ViewGroup nativeAdLayout = (ViewGroup) findViewById(R.id.lLayoutAd);

                        if (nativeAdLayout != null && nativeAd != null) {
                            try {
                                // The native view is built, rendered and prepared before the slot
                                // is cleared, so the old content stays if createAdView returns
                                // null.
                                View v = nativeAd.createAdView(activity, nativeAdLayout);
                                if (v != null) {
                                    nativeAd.renderAdView(v);
                                    nativeAd.prepare(v);
                                    nativeAdLayout.removeAllViews();
                                    nativeAdLayout.addView(v);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }

    }


    /**
     * Returns the name, then the number in smaller text on a second line, parsed from HTML. Both
     * arguments are expected to be non-null.
     */
    private Spanned buildContactLabel(String name, String number) {

        StringBuilder sb = new StringBuilder("");
        sb.append(name)
                .append("<br>")
                .append("<small>")
                .append(number)
                .append("</small>");

        return Html.fromHtml(sb.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AdManager.getInstance().setSummaryVisible(false);
        // For example, a pause 10000 ms after resume is at least 8000, so the activity finishes; a
        // pause after 5 seconds keeps it in the back stack.
        if (System.currentTimeMillis() - resumeTime >= 8000) {
            finish();

        }

    }

    @Override
    protected void onDestroy() {

        AdManager.getInstance().setSummaryVisible(false);
        if(cachedAd != null){
            cachedAd.destroy();
        }

        if (bannerView != null) {
            try {
                bannerView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing the slot keeps the ad destroyed above from being handed to a later instance
        // through the registry.
        AdCacheRegistry.getInstance().setCachedAd(null);

        super.onDestroy();
    }

    /**
     * With total 0 only the prompt string is shown. For example, total 1000 and current 250 give
     * the balance label followed by " 250", and a small second line with the begin-balance label
     * and ": 1000".
     */
    private Spanned buildBalanceLabel(long total, long current) {

        StringBuilder sb = new StringBuilder("");
        if (total == 0) {
            sb.append(getString(R.string.act_sum_show_balance));
        } else {
            // getText returns styled text, but appending it to a StringBuilder keeps only its
            // characters.
            CharSequence withBeginStr = getText(R.string.pref_cross_begin_balance);
            sb.append(getText(R.string.pref_cross_balance))
                    .append(" " + current)
                    .append("<br>")
                    .append("<small>")
                    .append(withBeginStr)
                    .append(": " + total)
                    .append("</small>");
        }
        return Html.fromHtml(sb.toString());
    }

    /**
     * Registers this activity as the balance-set listener before showing the dialog, so the
     * entered value reaches onBalanceSet.
     */
    public void onConfigClick(View v) {

        BeginBalanceDialog dialog = new BeginBalanceDialog();
        dialog.setBalanceSetListener(this);
        dialog.show(getFragmentManager(), "BeginBalanceDialog");
    }

    /**
     * ACTION_CALL places the call without a confirmation step. It starts only when CALL_PHONE is
     * granted; otherwise nothing happens and nothing is reported.
     */
    private void redial(String num) {
        try {
            Uri uri = Uri.fromParts("tel", num, null);
            Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission
                    .CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(callIntent);
            }
        } catch (NullPointerException e) {
            Log.e("CallTimer", "Error: " + "null pointer exception occur when " +
                    "create uri for redial");
        } catch (ActivityNotFoundException e) {
            Log.e("CallTimer", "Activity not found: " + e.getMessage());
        }
    }

    public void onDialClick(View v) {
        if (hasPhoneNumber) {

            if (DebugFlags.debugEnabled) {

                Log.d("CallTimer", "Redial phone number: " + phoneNumber);
            }
            redial(phoneNumber);
        }

    }

    @Override
    public void onBalanceDialogDone(DialogFragment dialog) {
        // not implemented
    }

    @Override
    public void onBalanceSet(long beginBalance) {


        if (DebugFlags.debugEnabled) {
            Log.d("CallTimer", "New Begin balance was input");

        }
        // Keeps the amount already used. For example, with total 1000 and current 250 (750 used),
        // a new begin balance of 1200 gives 1200 - 1000 + 250 = 450, which still leaves 750 used.
        currentBalance = beginBalance - totalBalance + currentBalance;
        totalBalance = beginBalance;


        if (balanceView != null) {
            balanceView.setText(buildBalanceLabel(totalBalance, currentBalance));
        }


    }
}
