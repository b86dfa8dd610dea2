/*
 * Base for a screen controller that keeps the model and its views. attachView looks up four
 * children of the root by id and then calls attach and bind in that order. detachView calls detach
 * before it clears every view reference.
 */
package com.fyber.offerwall;

import android.view.View;

import com.fyber.fairbid.sdk.R;

/** One test-suite screen's controller and views: attachView binds an inflated root, detachView drops it. */
public abstract class BaseViewController<T> {
    public final T controller;
    public View rootView;
    public View contentView;
    public View loadingView;
    public View primaryButton;
    public View secondaryButton;

    public BaseViewController(T controller) {
        this.controller = controller;
    }

    public final void attachView(View root) {
        rootView = root;
        // findViewById gives null when the layout lacks an id, and setVisible tolerates that.
        contentView = root.findViewById(R.id.fb_ts_content);
        loadingView = root.findViewById(R.id.fb_ts_loading);
        primaryButton = root.findViewById(R.id.fb_ts_primary_button);
        secondaryButton = root.findViewById(R.id.fb_ts_secondary_button);
        attach();
        bind(controller);
    }

    public final void detachView() {
        // detach runs first, while the views are still set.
        detach();
        rootView = contentView = loadingView = primaryButton = secondaryButton = null;
    }

    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public abstract void attach();

    public abstract void bind(T model);

    public abstract void detach();
}
