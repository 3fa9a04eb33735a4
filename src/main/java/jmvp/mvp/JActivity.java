/*
 * Links an activity to a presenter that getP creates lazily. onCreate sets the layout only when
 * getLayoutId returns a positive id, then calls getP so the presenter exists before initView and
 * initData run. Any later call to getP returns the same instance.
 */
package jmvp.mvp;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.mvp.Presenter;
import app.mvp.PresenterHost;

/**
 * MVP activity base: shows getLayoutId(), creates the presenter from createPresenter() and attaches
 * itself to it, then calls initView and initData; the presenter is detached in onDestroy.
 */
public abstract class JActivity<P extends Presenter> extends AppCompatActivity implements PresenterHost<P> {

    protected Activity context;
    private P presenter;

    public abstract P createPresenter();

    @SuppressWarnings("unchecked")
    public P getP() {
        // The presenter is created and attached at most once; if createPresenter returns null,
        // every call tries again and returns null.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // A zero or negative id skips setContentView, and the subclass then sets its own view.
        if (getLayoutId() > 0) {
            setContentView(getLayoutId());
        }
        getP();
        initView(savedInstanceState);
        initData(savedInstanceState);
    }

    public void initView(Bundle savedInstanceState) {
    }

    public void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is read directly rather than through getP, so onDestroy never creates a
        // presenter just to detach it.
        if (presenter != null) {
            presenter.detach();
        }
    }
}
