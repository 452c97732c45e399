/*
 * Marker interface with result type R that declares no members.
 */
package app.support

interface FunctionBase<out R>
