package it.ralvanex.armpclient.analytics.dto;

import java.io.Serializable;

/**
 * A record of generic usage statistics. Nothing in the library sets or reads a field of it yet.
 */
public class GeneralDataDTO implements Serializable {
}
