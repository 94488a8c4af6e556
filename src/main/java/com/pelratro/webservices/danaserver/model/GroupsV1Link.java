package com.pelratro.webservices.danaserver.model;

/**
 * Link of a user to a group.
 */
public class GroupsV1Link
{
}
