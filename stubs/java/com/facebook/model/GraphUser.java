/* Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt here): the Graph user. */
package com.facebook.model;

public interface GraphUser extends GraphObject {
}
