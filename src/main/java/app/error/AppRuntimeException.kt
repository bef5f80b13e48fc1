/*
 * Unchecked exception that takes either no message or a message.
 */
package app.error

class AppRuntimeException : RuntimeException {

    constructor() : super()

    constructor(s: String) : super(s)
}
