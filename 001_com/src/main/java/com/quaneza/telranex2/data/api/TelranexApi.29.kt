/*
 * Classifies a JSON element by linking a "typeSwitch" dynamic call site once per switch, then
 * invoking its target with the element and a start index. Each switch owns one slot in a shared
 * atomic array of link results. The first caller links the site, and keep publishes that outcome
 * so concurrent callers all get the same result. A failed link is stored and rethrown on every
 * later call instead of being retried.
 */
package com.quaneza.telranex2.data.api

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class TelranexApi {

    /** Type-switch index of [element] over JsonArray and JsonObject, searching from [index]. */
    private fun classifyArrayElement(element: Any?, index: Int): Int {
        // Slot 9 belongs to this switch; a non-null entry means linking already ran, whether it
        // succeeded or failed.
        var linked = CallSiteLinkage.cells.get(9)
        if (linked == null) {
            linked = try {
                // The labels are ordered JsonArray, JsonObject; site rejects a target whose type
                // differs from the call type.
                CallSiteLinkage.keep(
                    9,
                    CallSiteLinkage.site(
                        switchBootstrap(),
                        MethodHandles.lookup(),
                        "typeSwitch",
                        switchCallType(),
                        JsonArray::class.java,
                        JsonObject::class.java,
                    ),
                    null,
                )
            } catch (error: LinkageError) {
                // The LinkageError is recorded rather than thrown here, so get rethrows it now and
                // on every later call.
                CallSiteLinkage.keep(9, null, error)
            }
        }
        return try {
            (linked!!.get() as CallSite).target.invokeExact(element, index) as Int
        } catch (thrown: Throwable) {
            // Any throwable from the target, checked or not, escapes unchanged.
            CallSiteLinkage.pass<RuntimeException>(thrown)
        }
    }

    /** Type-switch index of [element] over JsonPrimitive, JsonArray and JsonObject, searching from [index]. */
    private fun classifyPrimitive(element: Any?, index: Int): Int {
        // Same scheme as classifyArrayElement, using slot 10 and listing JsonPrimitive first.
        var linked = CallSiteLinkage.cells.get(10)
        if (linked == null) {
            linked = try {
                CallSiteLinkage.keep(
                    10,
                    CallSiteLinkage.site(
                        switchBootstrap(),
                        MethodHandles.lookup(),
                        "typeSwitch",
                        switchCallType(),
                        JsonPrimitive::class.java,
                        JsonArray::class.java,
                        JsonObject::class.java,
                    ),
                    null,
                )
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(10, null, error)
            }
        }
        return try {
            (linked!!.get() as CallSite).target.invokeExact(element, index) as Int
        } catch (thrown: Throwable) {
            CallSiteLinkage.pass<RuntimeException>(thrown)
        }
    }

    /**
     * Holds the outcome of linking one dynamic call site: either the linked value or the
     * LinkageError from the first attempt, so every later call observes the same result.
     */
    private class CallSiteLinkage private constructor(
        private val value: Any?,
        private val error: LinkageError?,
    ) {
        fun get(): Any? {
            // A stored error wins over the value, so a failed slot always throws.
            error?.let { throw it }
            return value
        }

        companion object {
            /**
             * A slot stays null until keep first stores into it and is never replaced afterwards.
             */
            val cells = AtomicReferenceArray<CallSiteLinkage?>(11)

            fun keep(index: Int, value: Any?, error: LinkageError?): CallSiteLinkage? {
                // Only the first store into an empty slot succeeds; the read-back below gives
                // racing callers the winner's result.
                cells.compareAndSet(
                    index,
                    null,
                    CallSiteLinkage(value = value, error = error),
                )
                return cells.get(index)
            }

            /**
             * Arguments are the lookup, name, call type and static labels, in that order.
             */
            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                return try {
                    val result = bootstrap.invokeWithArguments(*arguments)
                    val linked = (result as? CallSite) ?: throw ClassCastException()
                    // arguments[2] is the requested call type.
                    if (linked.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    linked
                } catch (error: Error) {
                    throw error
                } catch (throwable: Throwable) {
                    throw BootstrapMethodError(throwable)
                }
            }

            /**
             * Runs a bootstrap only if its first parameter is a Lookup and it takes at least two,
             * then checks the result against the class in arguments[2].
             */
            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                return try {
                    val descriptor = bootstrap.type()
                    if (
                        descriptor.parameterCount() < 2 ||
                        descriptor.parameterType(0) != MethodHandles.Lookup::class.java
                    ) {
                        throw BootstrapMethodError()
                    }
                    val target = arguments[2] as Class<*>
                    MethodHandles.identity(target).invoke(
                        bootstrap.invokeWithArguments(*arguments),
                    )
                } catch (error: Error) {
                    throw error
                } catch (throwable: Throwable) {
                    throw BootstrapMethodError(throwable)
                }
            }

            /**
             * A cause that is already a LinkageError is returned as is. Otherwise, for example, a
             * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is
             * that exception.
             */
            fun failure(throwable: ReflectiveOperationException): LinkageError {
                (throwable.cause as? LinkageError)?.let { return it }
                val error: LinkageError = when (throwable) {
                    is IllegalAccessException -> IllegalAccessError(throwable.message)
                    is NoSuchMethodException -> NoSuchMethodError(throwable.message)
                    is NoSuchFieldException -> NoSuchFieldError(throwable.message)
                    else -> IncompatibleClassChangeError(throwable.message)
                }
                return error.apply { initCause(throwable.cause ?: throwable) }
            }

            /**
             * T is erased, so the cast never fails and the throwable escapes with its own type,
             * even when it is checked.
             */
            @Suppress("UNCHECKED_CAST", "TooGenericExceptionThrown")
            fun <T : Throwable> pass(throwable: Throwable): Nothing = throw throwable as T
        }
    }
}
