/*
 * Stand-in for the Measy payment gate without UI (stubs/): answers as GateActivity does.
 */
package com.obtario.measy2app;

public class GateNonUIActivity extends GateActivity {
}
