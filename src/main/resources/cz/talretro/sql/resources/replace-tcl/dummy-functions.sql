CREATE FUNCTION public.tcl_max(integer, integer) RETURNS integer
    LANGUAGE sql
    AS $$ SELECT greatest($1, $2) $$;

CREATE FUNCTION public.tcl_upper(text) RETURNS text
    LANGUAGE sql
    AS $$ SELECT upper($1) $$;

