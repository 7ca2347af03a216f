/*
 * Declares a single callback that receives an integer status value.
 */
package com.galvano.toolkit;

interface FragmentStatus {
    void onStatusChanged(int status);
}
