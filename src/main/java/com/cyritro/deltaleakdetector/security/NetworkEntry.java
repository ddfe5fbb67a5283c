/*
 * Holds one network's id, name, security type and first and last seen values, all set only in the
 * constructor. Equality and hashing use the name alone, so entries with the same name but
 * different ids or times are equal and collapse to one in hashed sets.
 */
package com.cyritro.deltaleakdetector.security;

public final class NetworkEntry
{
    private long id;

    private String name;

    private WifiSecurity security;

    private long firstSeen;

    private long lastSeen;

    public NetworkEntry(long id, String name, WifiSecurity sec, long firstSeen, long lastSeen)
    {
        this.id = id;
        this.name = name;
        this.security = sec;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
    }

    public final long getId()
    {
        return id;
    }

    public final String getName()
    {
        return name;
    }

    public final WifiSecurity getSecurity()
    {
        return security;
    }

    public final long getLastSeen()
    {
        return lastSeen;
    }

    @Override
    public final boolean equals(Object other)
    {
        if (other == null)
            return false;

        // Any other type falls back to Object.equals, which is identity.
        if (!(other instanceof NetworkEntry))
            return super.equals(other);

        NetworkEntry entry = (NetworkEntry)other;

        return entry.getName().equals(this.name);
    }

    @Override
    public final int hashCode()
    {
        // A null name hashes to 0, consistent with equality on name.
        return name == null ? 0 : name.hashCode();
    }
}
