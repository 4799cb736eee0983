package com.soltedex.app

/**
 * Dados de uma chamada. [from] monta a partir de um mapa de strings;
 * [toExtras] gera o mapa inverso.
 */
data class CallInfo(
    val callId: String,
    val callerId: String,
    val callerName: String,
    val callerAvatar: String?,
    val conversationId: String?,
    val declineToken: String?,
    val createdAtMs: Long,
    val ringTimeoutSec: Int,
) {
    /**
     * Mesmo conteúdo de [toExtras], exposto como {@code Map<String,Any?>}
     * para uso como payload de evento.
     */
    fun toMap(): Map<String, Any?> = toExtras()

    /**
     * Numbers are written as decimal strings so from() can parse them back.
     */
    fun toExtras(): Map<String, String?> = mapOf(
        "call_id" to callId,
        "caller_id" to callerId,
        "caller_name" to callerName,
        "caller_avatar" to callerAvatar,
        "conversation_id" to conversationId,
        "decline_token" to declineToken,
        "created_at" to createdAtMs.toString(),
        "ring_timeout" to ringTimeoutSec.toString(),
    )

    companion object {
        fun from(data: Map<String, String>): CallInfo? {
            // A missing call_id is the only case that yields null. Every other key falls back to a
            // default, so a partial map still builds a call.
            val id = data["call_id"] ?: return null
            // A blank avatar becomes null. A created_at or ring_timeout that won't parse uses the
            // current time or 45 seconds, e.g. "abc" gives 45.
            return CallInfo(
                callId = id,
                callerId = data["caller_id"] ?: "",
                callerName = data["caller_name"] ?: "PT Shat",
                callerAvatar = data["caller_avatar"]?.ifBlank { null },
                conversationId = data["conversation_id"],
                declineToken = data["decline_token"],
                createdAtMs = data["created_at"]?.toLongOrNull()
                    ?: System.currentTimeMillis(),
                ringTimeoutSec = data["ring_timeout"]?.toIntOrNull() ?: 45,
            )
        }
    }
}
