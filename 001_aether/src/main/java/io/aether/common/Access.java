/*
 * Six named access rights as plain enum constants, carrying no data or behaviour.
 */
package io.aether.common;

public enum Access {
    SEND_MESSAGE ,
    UPDATE_KEY  ,
    CREATE_CLIENT ,
    SET_BENEFICIARY,
    SET_OWNER,
    HAVE_CHILDREN
}
