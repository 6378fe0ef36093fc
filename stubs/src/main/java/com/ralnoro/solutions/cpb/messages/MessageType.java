/* Stand-in for the screen framework: the kinds of page messages. */
package com.ralnoro.solutions.cpb.messages;

public enum MessageType {
	ERROR,
	WARNING,
	INFO,
	STATUS
}
