/* SKELETON: the GIF encoder and frame files (native work). */
