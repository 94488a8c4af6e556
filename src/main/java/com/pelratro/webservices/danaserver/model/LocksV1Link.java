package com.pelratro.webservices.danaserver.model;

/**
 * Link of a user to a lock.
 */
public class LocksV1Link
{
}
