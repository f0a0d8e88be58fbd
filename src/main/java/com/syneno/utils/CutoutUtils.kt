/*
 * Declares an empty class that has no members and does nothing.
 */
package com.syneno.utils

class CutoutUtils {

}
