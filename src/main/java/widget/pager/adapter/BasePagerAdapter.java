/*
 * Abstract page adapter: subclasses create, destroy and identify page objects and save or restore
 * state. The base class supplies a default page width and item position, and broadcasts data
 * changes.
 */
package widget.pager.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasePagerAdapter {
    private final DataSetObservable observable = new DataSetObservable();
    /**
     * A single observer, set from package code through setViewObserver; each call replaces the
     * previous one, and null clears it.
     */
    private DataSetObserver observer;

    public abstract int getCount();

    public abstract Object instantiateItem(ViewGroup viewGroup, int position);

    public abstract void restoreState(Parcelable parcelable, ClassLoader classLoader);

    public abstract Parcelable saveState();

    public abstract void startUpdate(ViewGroup viewGroup);

    public abstract void destroyItem(ViewGroup viewGroup, int position, Object object);

    public abstract void finishUpdate(ViewGroup viewGroup);

    public abstract boolean isViewFromObject(View view, Object object);

    void setViewObserver(DataSetObserver dataSetObserver) {
        synchronized (this) {
            this.observer = dataSetObserver;
        }
    }

    public float getPageWidth(int position) {
        return 1.0f;
    }

    public int getItemPosition(Object object) {
        return -1;
    }

    /**
     * The single observer is told first, under the adapter's lock, and the DataSetObservable is
     * notified afterwards, outside the lock.
     */
    public void notifyDataSetChanged() {
        synchronized (this) {
            if (this.observer != null) {
                this.observer.onChanged();
            }
        }
        this.observable.notifyChanged();
    }

    public abstract void setPrimaryItem(ViewGroup viewGroup, int position, Object object);
}
