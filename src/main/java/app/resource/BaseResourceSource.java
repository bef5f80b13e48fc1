package app.resource;

/**
 * Base class for resource sources.
 */

abstract class BaseResourceSource implements ResourceSource {
}
