// Stand-in for the BLE library's (SweetBlue's) @Nullable(Prevalence) marker: documentation only.
package com.cyritro.sweetblue.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface Nullable
{
	enum Prevalence { NORMAL }

	Prevalence value();
}
