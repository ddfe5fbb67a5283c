/*
 * Lists the appliance kinds a detector can be placed at. Each kind carries a fixed English label
 * used for lookups, plus a string resource, a large icon and a placement drawable used for
 * display. fromLabel maps a stored label back to its constant and falls back to OTHER.
 */
package com.cyritro.deltaleakdetector.model;

import com.cyritro.deltaleakdetector.R;

public enum ApplianceType
{
    /**
     * Order matters: the use case screen passes ordinal() onward as useCaseOrdinal, so reordering
     * or inserting constants changes what stored ordinals mean.
     */
    WASHING_MACHINE("Washing Machine", R.string.washing_machine, R.drawable.icon_type_washing_machine_large,
            R.drawable.placement_washer),

    SINK("Sink", R.string.sink, R.drawable.icon_type_sink_large,
            R.drawable.placement_sink),

    TUB_SHOWER("Tub / Shower", R.string.tub_shower, R.drawable.icon_type_shower_large,
            R.drawable.placement_landing),

    WATER_HEATER("Water Heater", R.string.water_heater, R.drawable.icon_type_water_heater_large,
            R.drawable.placement_water_heater),

    TOILET("Toilet", R.string.toilet, R.drawable.icon_type_toilet_large,
            R.drawable.placement_toilet),

    SUMP_PUMP("Sump Pump", R.string.sump_pump, R.drawable.icon_type_sump_pump_large,
            R.drawable.placement_sump_pump),

    OTHER("Other", R.string.other, R.drawable.icon_type_other_large,
            R.drawable.placement_landing);

    private String label;
    private int labelRes;
    private int iconRes;
    private int placementRes;

    ApplianceType(String label, int labelRes, int iconRes, int placementRes)
    {
        this.label = label;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
        this.placementRes = placementRes;
    }

    /**
     * Matching is exact and case-sensitive: fromLabel("Tub / Shower") gives TUB_SHOWER, while "tub
     * / shower", an unknown label or null all give OTHER.
     */
    public static ApplianceType fromLabel(String newLabel)
    {
        for (ApplianceType type : values())
        {
            if (type.getLabel().equals(newLabel))
                return type;
        }
        return OTHER;
    }

    public String getLabel()
    {
        return this.label;
    }

    public int getLabelRes()
    {
        return labelRes;
    }

    public int getIconRes()
    {
        return iconRes;
    }

    public int getPlacementRes()
    {
        return placementRes;
    }
}
