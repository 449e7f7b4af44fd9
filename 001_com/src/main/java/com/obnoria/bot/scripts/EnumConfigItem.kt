package com.obnoria.bot.scripts

/** A choice of one constant of an enum; [enumValues] lists them all. */
class EnumConfigItem<E : Enum<E>>(
    override val name: String,
    override val description: String,
    private val initialValue: E,
) : ConfigItem<E>, ActionableConfig<E> {
    /**
     * declaringJavaClass, not javaClass: a constant with a body is its own subclass, whose
     * enumConstants would be null.
     */
    val enumValues: Array<E> = initialValue.declaringJavaClass.enumConstants

    override var value = initialValue
    override var action: ConfigAction<E>? = null

    override fun reset() {
        value = initialValue
    }
}
