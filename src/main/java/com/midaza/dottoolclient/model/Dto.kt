/*
 * Defines a single self-check that request objects can expose.
 */
package com.midaza.dottoolclient.model

/**
 * dto基类
 */
interface Dto {
    /**
     * Implementers decide what true means; the interface sets no criteria.
     */
    fun checkSelf(): Boolean
}
