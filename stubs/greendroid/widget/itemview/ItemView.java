// Stand-in for GreenDroid's ItemView: the view of an Item (implemented by a View).
package greendroid.widget.itemview;

import greendroid.widget.item.Item;

public interface ItemView {

    void prepareItemView();

    void setObject(Item item);
}
