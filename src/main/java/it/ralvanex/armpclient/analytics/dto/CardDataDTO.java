package it.ralvanex.armpclient.analytics.dto;

import java.io.Serializable;

/**
 * A record of smart card statistics. Nothing in the library sets or reads a field of it yet.
 */
public class CardDataDTO implements Serializable {
}
