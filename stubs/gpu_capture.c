/* SKELETON: the GPU read-back stand-in (native work). */
