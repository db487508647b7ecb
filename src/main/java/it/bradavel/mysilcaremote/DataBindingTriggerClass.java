/*
 * Empty class that carries only the BindingBuildInfo annotation, which the data-binding annotation
 * processor reads.
 */
package it.bradavel.mysilcaremote;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingTriggerClass {
}
