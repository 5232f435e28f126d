/*
 * Two states the manager keeps for each activity it tracks.
 */
package io.melvotra;

public enum ActivityStatus {
	Active, Inactive,
}
