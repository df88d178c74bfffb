package com.vallezo.informer.installer.model

/** Definition of a communication template. */
data class CommTemplateDefinition(
    val templateId: String,
    val description: String,
    val sendFrom: String,
    val subject: String,
    val objectName: String,
    val message: String,
    val sendTo: List<CommTemplateSendToDefinition> = emptyList(),
    val status: Status = Status.ACTIVE,
    val useWith: UseWith = UseWith.ALL,
    val langCode: String = "EN",
    val freeForm: Boolean = false,
    val logFlag: Boolean = true,
    val trackFailedMessages: Boolean = false,
    val replyTo: String? = null,
) {
    /** Synonym of COMMTMPLTSTATUS. */
    enum class Status { ACTIVE }

    /** Synonym of TEMPLATEUSEWITH. */
    enum class UseWith { ALL }
}
