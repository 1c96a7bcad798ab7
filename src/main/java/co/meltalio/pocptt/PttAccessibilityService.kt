package co.meltalio.pocptt

/**
 * Adds no members, so all behaviour comes unchanged from the com.telsavio.pocptt superclass.
 */
class PttAccessibilityService : com.telsavio.pocptt.PttAccessibilityService()
