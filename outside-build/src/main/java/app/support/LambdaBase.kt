/*
 * Serializable base for lambdas whose toString comes from Reflection.renderLambdaToString.
 */
package app.support

import java.io.Serializable

abstract class LambdaBase<out R> (
    arity: Int
) : FunctionBase<R>, Serializable {

    public override fun toString(): String = Reflection.renderLambdaToString(this)
}
