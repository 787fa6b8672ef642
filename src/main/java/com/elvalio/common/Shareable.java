/*
 * Marker interface with no members; ShareSnap implements it.
 */
package com.elvalio.common;

interface Shareable {

}
