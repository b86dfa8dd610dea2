/*
 * Connects a banner ad controller to a screen. attach registers an observer on the controller and
 * wires two buttons, and each controller change re-runs bind, which switches between the loading
 * and content views and moves the loaded banner view into the placeholder frame. The primary
 * button asks the controller to show a banner in the placeholder, and the secondary button
 * destroys it; both empty the placeholder first. detach empties the placeholder, drops the
 * reference and unregisters the observer, so it pairs with attach.
 */
package com.fyber.offerwall;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.sdk.R;

import java.util.Observable;
import java.util.Observer;

public final class BannerPresenter extends BaseViewController<BannerAdController> {

    /**
     * Kept in a field so that detach hands deleteObserver the same Observer instance that attach
     * added; a new method reference would not match it.
     */
    public final Observer modelObserver = this::onModelChanged;
    public FrameLayout bannerPlaceholder;

    public BannerPresenter(BannerAdController model) {
        super(model);
    }

    private void onPrimaryClick(View v) {
        if (bannerPlaceholder != null) {
            bannerPlaceholder.removeAllViews();
        }

        // Looks the placeholder up again from rootView instead of reading the cached field.
        controller.showBanner(rootView.findViewById(R.id.banner_placeholder));
    }

    private void onSecondaryClick(View v) {
        if (bannerPlaceholder != null) {
            bannerPlaceholder.removeAllViews();
        }

        controller.destroyBanner(true);
    }

    private void onModelChanged(Observable observable, Object data) {
        // The notifying Observable is the controller itself, so the cast recovers the model and
        // the whole UI is redrawn; data is ignored.
        bind((BannerAdController) observable);
    }

    @Override
    public final void attach() {
        controller.addObserver(modelObserver);

        primaryButton.setOnClickListener(this::onPrimaryClick);
        secondaryButton.setOnClickListener(this::onSecondaryClick);
    }

    @Override
    public final void bind(BannerAdController model) {
        // bind can run before any view exists, and then there is nothing to update.
        if (rootView == null) {
            return;
        }

        bannerPlaceholder = rootView.findViewById(R.id.banner_placeholder);

        if (model.loading) {
            contentView.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.INVISIBLE);
        }

        if (model.banner != null) {
            if (bannerPlaceholder != null) {
                // Clears the previous banner, so repeated binds for the same model leave a single
                // child in the frame.
                bannerPlaceholder.removeAllViews();

                BannerWrapper bw = model.banner;
                View realBannerView = bw.getRealBannerView();

                // The loaded banner might be attached to another parent so we need to remove it first
                ViewParent oldRootView = realBannerView.getParent();
                // addView throws IllegalStateException for a view that still has a parent, so this
                // detach must come before the addView below.
                if (oldRootView != null) {
                    ((ViewGroup) oldRootView).removeView(realBannerView);
                }

                // Sized to the ad's own width and height and centred, so a banner smaller than the
                // frame sits in its middle.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bw.getAdWidth(), bw.getAdHeight());
                params.gravity = Gravity.CENTER;
                bannerPlaceholder.addView(realBannerView, params);
            }

            // With a banner present, the secondary button is shown and the primary one hidden;
            // without a banner it is the other way round.
            if (secondaryButton != null) {
                BaseViewController.setVisible(secondaryButton, true);
                BaseViewController.setVisible(primaryButton, false);
            }
        } else if (secondaryButton != null) {
            BaseViewController.setVisible(secondaryButton, false);
            BaseViewController.setVisible(primaryButton, true);
        }
    }

    @Override
    public final void detach() {
        if (bannerPlaceholder != null) {
            bannerPlaceholder.removeAllViews();
        }
        // After detach, a click skips the removeAllViews step until bind looks the frame up again.
        bannerPlaceholder = null;

        controller.deleteObserver(modelObserver);
    }
}
