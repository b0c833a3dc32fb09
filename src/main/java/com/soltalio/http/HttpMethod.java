/*
 * Declares the two HTTP request methods, GET and POST.
 */
package com.soltalio.http;

public enum HttpMethod
{
    GET, POST
}
