package com.soltalio.utils;

/**
 * The request methods this code distinguishes: GET and POST.
 */
public enum RequestMethod
{
    GET, POST
}
