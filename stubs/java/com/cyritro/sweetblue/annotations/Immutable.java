// Stand-in for the BLE library's (SweetBlue's) @Immutable marker: documentation only.
package com.cyritro.sweetblue.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface Immutable
{
}
