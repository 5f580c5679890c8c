package widget.pager.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter that reports data changes to one view observer plus any observers registered on
 * the shared DataSetObservable.
 */
public abstract class BasePagerAdapter {
    private final DataSetObservable observable = new DataSetObservable();
    private DataSetObserver observer;

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup viewGroup, int i);

    public abstract void restoreState(Parcelable parcelable, ClassLoader classLoader);

    public abstract Parcelable saveState();

    public abstract void startUpdate(ViewGroup viewGroup);

    public abstract void destroyItem(ViewGroup viewGroup, int i, Object obj);

    public abstract void finishUpdate(ViewGroup viewGroup);

    public abstract boolean isViewFromObject(View view, Object obj);

    /**
     * Only one view observer is kept; a new one replaces the last. The lock makes
     * notifyDataSetChanged see a consistent reference.
     */
    void setViewObserver(DataSetObserver dataSetObserver) {
        synchronized (this) {
            this.observer = dataSetObserver;
        }
    }

    /**
     * Each page is one full pager width unless overridden.
     */
    public float getPageWidth(int i) {
        return 1.0f;
    }

    public int getItemPosition(Object obj) {
        return -1;
    }

    /**
     * The view observer is called under the lock, then every registered observer outside it.
     */
    public void notifyDataSetChanged() {
        synchronized (this) {
            if (this.observer != null) {
                this.observer.onChanged();
            }
        }
        this.observable.notifyChanged();
    }

    public abstract void setPrimaryItem(ViewGroup viewGroup, int i, Object obj);
}
