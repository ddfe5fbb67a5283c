/*
 * Keeps DeltaHome objects in ascending sort-index order with no duplicates or nulls.
 * Single-argument add, reloadHomes and addAllHomes all go through addIfAbsent, which skips homes
 * already held and passes the rest to insertSorted. Lookups by uuid and the primary search scan
 * from the front, and updateHomes copies values onto held homes matched by uuid.
 */
package com.cyritro.deltaleakdetector.data;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * DeltaHomeList is a custom implementation of ArrayList that keeps its DeltaHome objects
 * in ascending order of DeltaHome.getSortIndex() and does not add a home that is already in the list.
 */

class DeltaHomeList extends ArrayList
{

    /**
     * Routes every add(Object) through addIfAbsent so the ordering and no-duplicate rules hold.
     */
    @Override
    public boolean add(Object deltaHome)
    {
        return addIfAbsent((DeltaHome) deltaHome);
    }

    public void reloadHomes(ArrayList<WeakReference<DeltaHome>> homeList)
    {
        this.clear();
        if (homeList != null)
        {
            addAllHomes(homeList);
        }
    }

    public void addAllHomes(ArrayList<WeakReference<DeltaHome>> homeList)
    {
        for (WeakReference<DeltaHome> h : homeList)
        {
            // A reference whose home has been collected yields null, which insertSorted drops.
            addIfAbsent(h.get());
        }
    }

    public boolean addIfAbsent(DeltaHome deltaHome)
    {
        // An already-present home also yields true, so the result reports that the home is in the
        // list, not that it was just added.
        return (contains(deltaHome) ? true : insertSorted(deltaHome));
    }


    /*
     * Inserts the home before the first home with a higher sortIndex, or appends it
     * if there is none. Null homes are not added.
     */

    private boolean insertSorted(DeltaHome home)
    {
        boolean result = false;
        if (home != null)
        {
            boolean inserted = false;
            for (int i = 0; i < size(); i++)
            {
                DeltaHome dh = (DeltaHome) get(i);
                // Homes with an equal sort index are passed over, so the new home goes after them:
                // with indices 1, 3, 3, 5, a home with index 3 is inserted at position 3, just
                // before the 5.
                if (dh.getSortIndex() >= home.getSortIndex())
                {
                    if (dh.getSortIndex() > home.getSortIndex())
                    {
                        super.add(i, home);
                        inserted = true;
                        break;
                    }
                }
            }
            if (!inserted)
            {
                // super.add is used here because this class's add would route back through
                // addIfAbsent.
                super.add(home);
            }
            result = true;
        }
        return result;
    }

    public DeltaHome getHomeByUuid(String homeUuid)
    {
        for (int i = 0, max = size(); i < max; ++i)
        {
            if (((DeltaHome) get(i)).gethomeUuid().equals(homeUuid))
            {
                return ((DeltaHome) get(i));
            }
        }
        return null;
    }


    public DeltaHome getPrimary()
    {
        Iterator<DeltaHome> it = this.iterator();
        // Falls back to the first home, the one with the lowest sort index, when none is flagged
        // primary; an empty list gives null.
        DeltaHome retval = (size() > 0) ? (DeltaHome) get(0) : null;
        while (it.hasNext())
        {
            DeltaHome home = it.next();
            if (home.isPrimary())
            {
                retval = home;
                break;
            }
        }
        return retval;
    }


    public void updateHomes(List<WeakReference<DeltaHome>> homes)
    {
        if (homes != null)
        {
            Iterator<WeakReference<DeltaHome>> it = homes.iterator();
            while (it.hasNext())
            {
                WeakReference<DeltaHome> homeRef = it.next();
                if (homeRef.get() != null)
                {
                    DeltaHome src = homeRef.get();
                    DeltaHome dest = getHomeByUuid(src.gethomeUuid());
                    dest.setImagePath(src.getImagePath());
                    dest.setPrimary(src.isPrimary());
                    dest.setSortIndex(src.getSortIndex());
                    dest.setDeleted(src.isDeleted());
                    dest.setName(src.getName());
                    dest.setDetectorList(src.getDetectors());
                }
            }
        }
    }

}
