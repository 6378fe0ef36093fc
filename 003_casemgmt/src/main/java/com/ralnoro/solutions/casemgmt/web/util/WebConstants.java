package com.ralnoro.solutions.casemgmt.web.util;

/**
 * Constants of the web layer.
 */
public interface WebConstants {
}
