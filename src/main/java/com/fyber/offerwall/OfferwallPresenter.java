/*
 * Drives an offerwall screen from an observable offerwall model. attach subscribes to the model
 * and wires two buttons to the model's primary and secondary actions. On each change notification,
 * and on an explicit bind, the loading view replaces the content while the model is loading. The
 * secondary button replaces the primary one once the model has content. The constructor takes an
 * OfferwallModel, which is what lets the casts of controller and of notified observables hold.
 */
package com.fyber.offerwall;

import android.view.View;

import java.util.Observable;
import java.util.Observer;

public final class OfferwallPresenter extends BaseViewController<ObservableAdController> {

    /**
     * Held in a field so that detach removes the same Observer instance that attach added.
     */
    public final Observer modelObserver = this::onModelChanged;

    public OfferwallPresenter(OfferwallModel model) {
        super(model);
    }

    private void onPrimaryClick(View v) {
        ((OfferwallModel) controller).primaryAction();
    }

    private void onSecondaryClick(View v) {
        ((OfferwallModel) controller).secondaryAction();
    }

    private void onModelChanged(Observable observable, Object data) {
        // Notifications that arrive with no inflated view are dropped, and a later bind brings a
        // new view up to date.
        if (rootView == null) {
            return;
        }

        OfferwallModel model = (OfferwallModel) observable;

        if (model.loading) {
            contentView.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.INVISIBLE);
        }

        // Exactly one of the two buttons is made visible, and hasContent picks which one.
        if (model.hasContent) {
            BaseViewController.setVisible(secondaryButton, true);
            BaseViewController.setVisible(primaryButton, false);
        } else {
            BaseViewController.setVisible(secondaryButton, false);
            BaseViewController.setVisible(primaryButton, true);
        }
    }

    @Override
    public final void attach() {
        controller.addObserver(modelObserver);

        primaryButton.setOnClickListener(this::onPrimaryClick);
        secondaryButton.setOnClickListener(this::onSecondaryClick);
    }

    /**
     * Binds the view with the model's data so that everything's up-to-date in the UI
     */
    @Override
    public final void bind(ObservableAdController data) {
        OfferwallModel model = (OfferwallModel) data;

        if (model.loading) {
            contentView.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.INVISIBLE);
        }

        if (model.hasContent) {
            BaseViewController.setVisible(secondaryButton, true);
            BaseViewController.setVisible(primaryButton, false);
        } else {
            BaseViewController.setVisible(secondaryButton, false);
            BaseViewController.setVisible(primaryButton, true);
        }
    }

    @Override
    public final void detach() {
        controller.deleteObserver(modelObserver);
    }
}
