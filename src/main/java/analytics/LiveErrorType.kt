/*
 * Holds one error-type name as a string constant equal to its own identifier.
 */
package analytics

object LiveErrorType {
    const val EXO_ERR_TYPE_AUDIO = "EXO_ERR_TYPE_AUDIO"
}
