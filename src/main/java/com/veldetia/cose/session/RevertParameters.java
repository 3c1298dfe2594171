package com.veldetia.cose.session;

/**
 * Session revert parameters define actions when restoring previous versions
 *
 */

public interface RevertParameters {

}
