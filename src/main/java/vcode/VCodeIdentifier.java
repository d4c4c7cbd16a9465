package vcode;

import java.io.Serializable;

/**
 * Identifies the app to the statistics (vcode) reporting of the tips SDK.
 */
public class VCodeIdentifier implements Serializable {
}
