/*
 * Keeps a list without duplicates, where sameness is decided by a supplied ItemMatcher rather than
 * equals, and tells an attached BaseAdapter to refresh after each add or remove that changes the
 * list. The adapter is attached later through setAdapter, so changes made before then are stored
 * without any notification.
 */
package com.cyritro.deltaleakdetector.model;

import android.widget.BaseAdapter;

import java.util.ArrayList;

public class AdapterBackedList<T>
{

    /**
     * Called as matches(storedItem, candidate); two items count as the same whenever it returns
     * true.
     */
    public interface ItemMatcher
    {
        boolean matches(Object item1, Object item2);
    }

    private final ArrayList<T> items = new ArrayList<T>();
    private BaseAdapter adapter;
    private ItemMatcher matcher;

    public AdapterBackedList(ItemMatcher matcher)
    {
        this.matcher = matcher;
    }

    /**
     * Adding an item that the matcher finds equal to a stored one does nothing, and the adapter is
     * not notified.
     */
    public void addItem(T item)
    {
        if (!contains(item))
        {
            items.add(item);
            if (this.adapter != null)
            {
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    public void removeItem(T item)
    {
        if (contains(item))
        {
            for (int i = 0; i < items.size(); i++)
            {
                if (matcher.matches(items.get(i), item))
                {
                    items.remove(i);
                    break;
                }
            }
            if (this.adapter != null)
            {
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    public void clear()
    {
        items.clear();
    }

    public boolean contains(T item)
    {
        for (T listItem : items)
        {
            if (matcher.matches(listItem, item))
                return true;
        }
        return false;
    }

    public ArrayList getItems() {
        return items;
    }

    public T getItem(int index)
    {
        return items.get(index);
    }

    void setAdapter(BaseAdapter adapter)
    {
        this.adapter = adapter;
    }

    public int size()
    {
        return items.size();
    }
}
