// Stand-in for GreenDroid's Item: a list entry that makes its own ItemView and carries a tag.
package greendroid.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import greendroid.widget.itemview.ItemView;

public abstract class Item {

    private Object tag;

    public abstract ItemView newView(Context context, ViewGroup parent);

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
