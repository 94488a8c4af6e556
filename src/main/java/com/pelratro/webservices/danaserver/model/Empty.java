package com.pelratro.webservices.danaserver.model;

/**
 * Body of answers that carry no data.
 */
public class Empty
{
}
