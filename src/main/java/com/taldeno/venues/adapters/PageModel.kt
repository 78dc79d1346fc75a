package com.taldeno.venues.adapters

/** One page of the home pager; pages differ only by their index. */
class PageModel
