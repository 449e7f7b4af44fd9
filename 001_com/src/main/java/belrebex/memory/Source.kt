/*
 * Contract exposing only a size and an address, with no write method.
 */
package belrebex.memory

interface Source {
    val size: Int

    val bufferAddress: Long
}
