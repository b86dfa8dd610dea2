/*
 * An empty options type that holds no values and defines no members.
 */
package com.fyber.fairbid.ads

class ShowOptions
