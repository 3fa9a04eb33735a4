/*
 * The presenter is made lazily through getP, which both getPresenter and onViewCreated go through,
 * so a caller that asks for it before the view exists gets it created and attached early.
 * onDestroy detaches it but leaves the field set.
 */
package jmvp.mvp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.mvp.Presenter;
import app.mvp.PresenterHost;

/**
 * MVP fragment base: inflates getLayoutId(), attaches the presenter from createPresenter() once the
 * view exists, then calls initView and initData; the presenter is detached in onDestroy.
 */
public abstract class JFragment<P extends Presenter> extends Fragment implements PresenterHost<P> {

    /**
     * Set only by getP. It stays null while createPresenter returns null, so each later getP calls
     * createPresenter again.
     */
    private P presenter;

    public abstract P createPresenter();

    /**
     * On the first call that yields a presenter, attach runs before it is returned, so the result
     * is an attached presenter or null.
     */
    @SuppressWarnings("unchecked")
    public P getP() {
        if (presenter == null) {
            presenter = createPresenter();
            if (presenter != null) {
                presenter.attach(this);
            }
        }
        return presenter;
    }

    @Override
    public P getPresenter() {
        return getP();
    }

    @Override
    public void restoreState(Bundle state) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A layout id of 0 or below gives no view, and then the framework does not call
        // onViewCreated.
        return getLayoutId() > 0 ? inflater.inflate(getLayoutId(), container, false) : null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The result is discarded; the call only makes sure the presenter exists before initView
        // and initData use it.
        getP();
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    public void initView(Bundle savedInstanceState) {
    }

    public void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skips the case where no presenter was ever created.
        if (presenter != null) {
            presenter.detach();
        }
    }
}
