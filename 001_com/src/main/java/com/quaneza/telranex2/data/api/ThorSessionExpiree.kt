/*
 * Thrown when THOR answers 401 to an authenticated call: the token is no longer valid.
 */
package com.quaneza.telranex2.data.api

class ThorSessionExpiree : Exception("Session Thor expirée : reconnectez-vous.")
