/*
 * Wraps one discovered network service from any of four DNS-SD backends in a single shape: NSD,
 * the tiny resolver's data, RxDnsSd Bonjour, or JmDNS. Each constructor keeps the raw record in
 * its own field, leaves the other three null, and copies the name, address and port. The pairing
 * id comes from the TXT "id" entry where the backend provides one, is passed in for NSD, and falls
 * back to "". Equality and hashing use only backend and name, so the same service seen twice by
 * one backend counts as one record.
 */
package com.cyritro.transport;

import android.net.nsd.NsdServiceInfo;

import com.dalritix.resolver.DnsQuery;
import com.github.druk.rxdnssd.BonjourService;

import java.net.InetAddress;

import javax.jmdns.ServiceInfo;

final class ServiceRecord
{

    private final String name;
    private final DnsSdBackend backend;
    private final InetAddress address;
    /**
     * Always "" except for JmDNS, where it holds the service type.
     */
    private final String host;
    private final int port;
    private final String pairingId;
    private final NsdServiceInfo nsdInfo;
    private final ServiceInfo jmdnsRecord;
    private final BonjourService bonjourRecord;
    private final DnsQuery.ServiceData tinyRecord;

    ServiceRecord(NsdServiceInfo info)
    {
        // Uses "" as the pairing id; an NSD record gets a real id only through the two-argument
        // constructor.
        this(info, "");
    }

    ServiceRecord(NsdServiceInfo info, String pairingId)
    {
        this.nsdInfo = info;
        this.tinyRecord = null;
        this.bonjourRecord = null;
        this.jmdnsRecord = null;
        this.name = orEmpty(info.getServiceName());
        this.backend = DnsSdBackend.NSD;
        this.address = info.getHost();
        this.host = "";
        this.port = info.getPort();
        this.pairingId = pairingId;
    }

    ServiceRecord(DnsQuery.ServiceData record)
    {
        nsdInfo = null;
        bonjourRecord = null;
        jmdnsRecord = null;
        tinyRecord = record;
        host = "";
        backend = DnsSdBackend.TINYDNSSD;
        // Strips the ._hap._tcp.local suffix, so "Lamp._hap._tcp.local" becomes "Lamp".
        name = normalizeName(record.name);
        InetAddress address = null;
        // Any lookup failure leaves address null instead of failing the constructor.
        try
        {
            address = InetAddress.getByName(record.address);
        }
        catch (Exception e)
        {
        }
        this.address = address;
        port = record.port;
        String id = record.txt.get("id");
        // A missing "id" key gives "", which WifiDeviceManager treats as a record to drop.
        pairingId = id != null ? id : "";
    }

    ServiceRecord(BonjourService bonjourService)
    {
        tinyRecord = null;
        nsdInfo = null;
        jmdnsRecord = null;
        bonjourRecord = bonjourService;
        address = bonjourService.getInet4Address();
        host = "";
        backend = DnsSdBackend.RXDNSSD;
        name = bonjourService.getServiceName();
        port = bonjourService.getPort();
        // The pairing id is "" when the TXT map is null or has no "id".
        String id = bonjourService.getTxtRecords() != null ? bonjourService.getTxtRecords().get("id") : null;
        pairingId = id != null ? id : "";
    }

    ServiceRecord(ServiceInfo jmdnsService)
    {
        jmdnsRecord = jmdnsService;
        tinyRecord = null;
        nsdInfo = null;
        bonjourRecord = null;
        address = jmdnsService.getInetAddress();
        backend = DnsSdBackend.JMDNS;
        name = jmdnsService.getName();
        port = jmdnsService.getPort();
        host = jmdnsService.getType();
        String id = jmdnsService.getPropertyString("id");
        pairingId = id != null ? id : "";
    }

    public final String getHost()
    {
        return host;
    }

    public final NsdServiceInfo getNsdInfo()
    {
        return nsdInfo;
    }

    public final String getName()
    {
        return name;
    }

    public final InetAddress getAddress()
    {
        return address;
    }

    public final int getPort()
    {
        return port;
    }

    public final DnsSdBackend getBackend()
    {
        return backend;
    }

    public final String getPairingId()
    {
        return pairingId;
    }

    /**
     * Uses backend and name only, the same fields that equals compares.
     */
    @Override public final int hashCode()
    {
        return getBackend().hashCode() * 37 + (getName() != null ? getName().hashCode() : 0);
    }

    @Override public final boolean equals(Object other)
    {
        // Records from different backends with the same name are not equal. Any other type, or
        // null, gives false, because super.equals is identity.
        boolean filter;
        if (other instanceof ServiceRecord)
        {
            ServiceRecord otherRecord = (ServiceRecord) other;
            filter = otherRecord.getBackend().equals(getBackend()) && otherRecord.getName().equals(getName());
        }
        else
        {
            filter = super.equals(other);
        }
        return filter;
    }

    private String orEmpty(String s)
    {
        return s == null ? "" : s;
    }

    private String normalizeName(String name)
    {
        // Only a trailing suffix triggers the replace, and a null name becomes "" through orEmpty.
        String normalized = name != null && name.endsWith("._hap._tcp.local") ? name.replace("._hap._tcp.local", "") : name;
        return orEmpty(normalized);
    }
}
