package unnamed

/**
 * Corpo de corrotina com tres variantes, escolhidas por [caseIndex].
 */
class CoroutineBlock(
    val owner: et,
    completion: pc0?,
    val caseIndex: Int,
) : p93(2, completion), dc1 {
    /**
     * 0 means not started and 1 means resumed after a suspension. Any other value ends in the
     * resume-before-invoke error.
     */
    var label = 0

    /**
     * Each call builds a fresh block with the same owner and caseIndex, and label back at 0. The
     * value argument is not kept.
     */
    override fun f(completion: pc0, value: Any?): pc0 = when (caseIndex) {
        0 -> CoroutineBlock(owner, completion, 0)
        1 -> CoroutineBlock(owner, completion, 1)
        else -> CoroutineBlock(owner, completion, 2)
    }

    override fun i(value: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val coroutineSuspendedWrapper = rd0.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        cw4.b(value)

                        val source = owner.g.z
                        val collector = at(owner, 0)
                        // label is set before the call, so a resume after suspension goes to
                        // branch 1.
                        label = 1
                        if (source.h.c(collector, this) === coroutineSuspendedWrapper) {
                            return coroutineSuspendedWrapper
                        }
                        // A coleta nao termina normalmente.
                        throw m8()
                    }

                    1 -> {
                        cw4.b(value)

                        // Resuming after suspension also throws, so branches 0 and 1 only leave by
                        // suspending or by an exception.
                        throw m8()
                    }

                    else -> {}
                }
                af2.j("call to 'resume' before 'invoke' with coroutine")
                return null
            }

            1 -> {
                val coroutineSuspendedWrapper = rd0.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        cw4.b(value)

                        val source = owner.g.B
                        val collector = at(owner, 1)
                        label = 1
                        if (iz2.k(source.h, collector, this) === coroutineSuspendedWrapper) {
                            return coroutineSuspendedWrapper
                        }
                        // A coleta nao termina normalmente.
                        throw m8()
                    }

                    1 -> {
                        cw4.b(value)

                        throw m8()
                    }

                    else -> {}
                }
                af2.j("call to 'resume' before 'invoke' with coroutine")
                return null
            }

            else -> {
                val coroutineSuspendedWrapper = rd0.COROUTINE_SUSPENDED
                when (label) {
                    0 -> {
                        cw4.b(value)

                        label = 1
                        val targetSource = qo2()
                        val holder: wn3?
                        val pending: h40?
                        // Le os dois campos do dono sob o mesmo lock.
                        synchronized(owner.q) {
                            holder = owner.y
                            pending = owner.z
                            targetSource.h = pending
                        }

                        // If either field is null, the block finishes at once without collecting.
                        val result: Any? = if (holder != null && pending != null) {
                            val collected = holder.i.c(ts(1, targetSource, owner), this)
                            // Every result that did not suspend is replaced by ig3.a.
                            if (collected !== coroutineSuspendedWrapper) ig3.a else collected
                        } else {
                            ig3.a
                        }

                        if (result === coroutineSuspendedWrapper) {
                            return coroutineSuspendedWrapper
                        }

                        return ig3.a
                    }

                    1 -> {
                        cw4.b(value)

                        return ig3.a
                    }

                    else -> {}
                }
                af2.j("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
    }

    /**
     * p1 must be a qd0 and p2 a pc0, or the casts throw. All three branches are the same;
     * caseIndex only matters inside f and i.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val input = ig3.a
        val arg0 = p1 as qd0
        val completion = p2 as pc0
        return when (caseIndex) {
            0 -> (f(
                completion,
                arg0,
            ) as CoroutineBlock).i(input)

            1 -> (f(
                completion,
                arg0,
            ) as CoroutineBlock).i(input)

            else -> (f(
                completion,
                arg0,
            ) as CoroutineBlock).i(input)
        }
    }
}
