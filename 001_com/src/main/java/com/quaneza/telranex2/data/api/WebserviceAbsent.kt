/*
 * Thrown when the server answers 404 for a route: that web service does not exist there. route is
 * the route's first path segment.
 */
package com.quaneza.telranex2.data.api

class WebserviceAbsent(val route: String) : Exception("Web service absent : $route")
