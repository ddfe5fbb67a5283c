package com.cyritro.deltaleakdetector.data;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Process-wide holder of the user's homes. Every access to the list goes through lock, and the
 * getters hand out new WeakReference wrappers rather than the list itself.
 */
public class DeltaHomeRegistry
{

    private static DeltaHomeRegistry instance;
    private DeltaHomeList homes;
    private boolean initialized = false;
    private Object lock = new Object();


    /*
     * Private constructor of the singleton; use getInstance() to obtain the one and only
     * DeltaHomeRegistry.
     */
    private DeltaHomeRegistry()
    {
        // initialized is false on every construction, so the list is always created here.
        if (!initialized)
        {
            homes = new DeltaHomeList();
        }
        initialized = true;
    }

    public final static DeltaHomeRegistry getInstance()
    {
        if (instance == null)
        {
            instance = new DeltaHomeRegistry();
        }

        return instance;
    }

    public boolean hasHomes()
    {
        synchronized (lock)
        {
            return ((homes != null) && (homes.size() > 0));
        }
    }

    public int getHomeCount()
    {
        synchronized (lock)
        {
            return ((homes == null) ? 0 : homes.size());
        }
    }


    /**
     * Replaces the whole list. A null argument leaves the registry empty.
     */
    public void loadHomes(ArrayList<WeakReference<DeltaHome>> homes)
    {
        synchronized (lock)
        {
            this.homes.reloadHomes(homes);
        }
    }
	
	/*
     * Copies the values of the given homes onto the homes with the same uuid already in the list.
	 */

    public void updateHomes(List<WeakReference<DeltaHome>> homes)
    {
        synchronized (lock)
        {
            // Every home given must already be in the list under its uuid, because each one is
            // matched by uuid in DeltaHomeList.updateHomes.
            this.homes.updateHomes(homes);
        }
    }

    /*
     * Returns the primary or default home for the user.
     */
    public WeakReference<DeltaHome> getPrimaryHome()
    {
        synchronized (lock)
        {
            // With no homes the reference wraps null, so get() returns null instead of the call
            // failing.
            return new WeakReference<DeltaHome>(homes.getPrimary());
        }
    }

	/*
     * Adds a new home to the list.
	 */

    public void addHome(WeakReference<DeltaHome> home)
    {
        synchronized (lock)
        {
            // home.get() is null if the referent was cleared, and a null home is not added.
            homes.addIfAbsent(home.get());
        }
    }

    public void addHomes(ArrayList<WeakReference<DeltaHome>> homes)
    {
        synchronized (lock)
        {
            this.homes.addAllHomes(homes);
        }
    }

    /*
    * Returns the list of DeltaHome objects, wrapped in WeakReference objects of type
    * ArrayList<WeakReference<DeltaHome>>
    */
    public Iterator<WeakReference<DeltaHome>> getHomeReferences()
    {
        synchronized (lock)
        {
            // Copying under the lock lets the caller iterate without holding it, and later adds or
            // reloads do not disturb this iterator. The list holds the homes strongly, so each
            // reference stays set while its home is still registered.
            List<WeakReference<DeltaHome>> copy = new ArrayList<>();
            for (Object item : homes)
            {
                DeltaHome deltaHome = (DeltaHome) item;
                copy.add(new WeakReference<>(deltaHome));
            }
            return copy.iterator();
        }
    }

    /*
     * Returns the list of homeUuids in the database
     */
    public List<String> getHomeUuids()
    {
        synchronized (lock)
        {
            List<String> result = new ArrayList<>(homes.size());
            for(Object item : homes)
            {
                DeltaHome home = (DeltaHome) item;
                result.add(home.gethomeUuid());
            }
            return result;
        }
    }

    /*
     * Returns a specific weak reference to the DeltaHome.
     */

    public WeakReference<DeltaHome> getHomeByUuid(String homeUuid)
    {
        synchronized (lock)
        {
            // Wraps null when no home has the uuid.
            return new WeakReference<>(homes.getHomeByUuid(homeUuid));
        }
    }


    /*
     * Returns a specific weak reference to the DeltaHome.
     */

    public WeakReference<DeltaHome> getHomeAt(int index)
    {
        synchronized (lock)
        {
            // An index outside 0 to count-1 throws IndexOutOfBoundsException.
            return new WeakReference<>((DeltaHome) homes.get(index));
        }
    }

    /*
     * returns true if any of the homes have detectors in the list.
     */
    public boolean hasDetectors()
    {
        synchronized (lock)
        {
            for (Object item : homes)
            {
                DeltaHome home = (DeltaHome) item;
                if ((home.getDetectors() != null) && (home.getDetectors().size() > 0))
                {
                    return true;
                }
            }
            return false;
        }
    }


	
	/* 
     * Collects the LeakDetector objects with unacknowledged alarms from all homes into one list.
	 */
    public ArrayList<LeakDetector> getAllLeakDetectors()
    {
        synchronized (lock)
        {
            ArrayList<LeakDetector> result = new ArrayList<>();
            if (homes != null && homes.size() != 0)
            {
                for (Object item : homes)
                {
                    DeltaHome home = (DeltaHome) item;
                    ArrayList<LeakDetector> homeList = getUnacknowledgedDetectors(home);
                    // A null list means the home has no detector list. The combined result is
                    // never null.
                    if (homeList != null)
                    {
                        result.addAll(homeList);
                    }
                }
            }
            return result;
        }
    }
	
    /*
     * Returns the LeakDetector objects of a DeltaHome that have unacknowledged alarms,
     * or null if the home has no detector list.
     */

    private ArrayList<LeakDetector> getUnacknowledgedDetectors(DeltaHome home)
    {
        // Synchronizing again on the same lock is re-entrant, so calls from getAllLeakDetectors do
        // not block.
        synchronized (lock)
        {
            // Null and an empty list differ: null means no detector list, and empty means none
            // unacknowledged.
            ArrayList<LeakDetector> result = null;
            ArrayList<LeakDetector> homeDetectors = home.getDetectors();
            if (homeDetectors != null)
            {
                result = new ArrayList<>(0);
                for (LeakDetector detector : homeDetectors)
                {
                    if (detector.hasUnAcknowledgedAlarms())
                    {
                        result.add(detector);
                    }
                }
            }
            return result;
        }
    }

    /*
     * returns the index of the DeltaHome with the matching uuid.
     */

    public int indexOfHome(String homeUuid)
    {
        synchronized (lock)
        {
            // Returns the home count when no uuid matches. For example, homes A, B, C give 1 for B
            // and 3 for an unknown uuid.
            int retval = 0;

            Iterator<WeakReference<DeltaHome>> it = getHomeReferences();
            while (it.hasNext() && !it.next().get().gethomeUuid().equals(homeUuid))
            {
                ++retval;
            }
            return retval;
        }
    }


    /*
    * Searches all the homes for a specific LeakDetector object.
    */

    public LeakDetector findLeakDetector(String deviceId)
    {
        synchronized (lock)
        {
            // Stays null when no home holds the device.
            LeakDetector retval = null;
            Iterator<WeakReference<DeltaHome>> it = getHomeReferences();
            while (it.hasNext())
            {
                WeakReference<DeltaHome> homeRef = it.next();
                if (homeRef.get().getLeakDetector(deviceId) != null)
                {
                    retval = homeRef.get().getLeakDetector(deviceId);
                    break;
                }
            }
            return retval;
        }
    }


    /*
    * Searches all the homes for the one that contains a specific LeakDetector object.
    */

    public WeakReference<DeltaHome> findHomeWithDetector(String deviceId)
    {
        synchronized (lock)
        {
            // Stays null when no home holds the device.
            WeakReference<DeltaHome> retval = null;
            Iterator<WeakReference<DeltaHome>> it = getHomeReferences();
            while (it.hasNext())
            {
                WeakReference<DeltaHome> homeRef = it.next();
                if (homeRef.get().getLeakDetector(deviceId) != null)
                {
                    retval = homeRef;
                    break;
                }
            }
            return retval;
        }
    }



    /*
     * Merges two lists of homes by homeUuid; a home of the second list replaces
     * the home of the first list with the same uuid.
     */


    public static List<WeakReference<DeltaHome>> mergeHomes(List<WeakReference<DeltaHome>> global, List<WeakReference<DeltaHome>> local)
    {
        // Keyed by uuid, so the last home seen for a uuid wins. Global is read first, so local
        // overrides it. Cleared references are dropped.
        Map<String, DeltaHome> uniqueList = new HashMap<>();
        for (WeakReference<DeltaHome> homeRef : global)
        {
            DeltaHome home = homeRef.get();
            if (home != null)
            {
                uniqueList.put(home.gethomeUuid(), home);
            }
        }

        for(WeakReference<DeltaHome> homeRef : local)
        {
            DeltaHome home = homeRef.get();
            if (home != null)
            {
                uniqueList.put(home.gethomeUuid(), home);
            }
        }

        // Output follows HashMap order, not sortIndex or input order.
        List<WeakReference<DeltaHome>> merged = new ArrayList<>();
        for(DeltaHome home : (Collection<DeltaHome>) uniqueList.values())
        {
            merged.add(new WeakReference<>(home));
        }
        return merged;
    }

}
