/*
 * REST endpoints for creating, listing, updating and deleting tenants through TenantService, each
 * guarded by an authorization annotation with its own scope string. Request bodies bind to
 * DefaultTenant and are validated before the method runs. The exception handlers in this class map
 * failures to statuses: 404 for missing objects, 403 for denied access, and 400 with per-field
 * messages for validation errors. PostgreSQL errors give 409, and anything else gives 500.
 */
package org.pelterel.tenant.rest;

import ag.vitagroup.hip.cdr.authorization.annotation.ResourceId;
import ag.vitagroup.hip.cdr.authorization.annotation.Scope;
import ag.vitagroup.hip.cdr.authorization.annotation.XacmlAuthorization;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.pelterel.api.exception.ObjectNotFoundException;
import org.pelterel.api.service.TenantService;
import org.pelterel.api.tenant.Tenant;
import org.pelterel.openehr.sdk.response.dto.admin.AdminDeleteResponseData;
import org.pelterel.plugin.rest.RestEndpointSupport;
import org.postgresql.util.PSQLException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Paths are relative to the plugin's /multi-tenant context path, so the collection lives at
 * service.
 */
@RestController("tenant-service")
@RequestMapping("service")
public class MultiTenantController {

  private final TenantService service;

  @Data
  public static class DefaultTenant implements Tenant {

    @NotBlank(message = "tenantId is required")
    private String tenantId;

    @NotBlank(message = "tenantName is required")
    private String tenantName;

    /**
     * Free-form properties with no constraint, so this may be null.
     */
    private Map<String, Object> tenantProperties;
  }

  public MultiTenantController(TenantService service) {
    this.service = service;
  }

  @XacmlAuthorization(version = XacmlAuthorization.Version.V2)
  @Scope(scope = "pelterel:tenant:create")
  @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<String> store(@Valid @RequestBody DefaultTenant tenant) {
    // created(null) gives 201 with no Location header; the body is the string that
    // TenantService.create returns.
    return ResponseEntity.created(null).body(service.create(tenant));
  }

  @XacmlAuthorization(version = XacmlAuthorization.Version.V2)
  @Scope(scope = "pelterel:tenant:read")
  @ResourceId(resourceId = "1234567")
  @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<List<Tenant>> getAll() {
    return ResponseEntity.ok(service.getAll());
  }

  @XacmlAuthorization(version = XacmlAuthorization.Version.V2)
  @Scope(scope = "pelterel:tenant:update")
  @PatchMapping(consumes = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<Tenant> update(@Valid @RequestBody DefaultTenant tenant) {
    // A null result from TenantService.update becomes a bare 500 rather than a 200 with an empty
    // body.
    return Optional.ofNullable(service.update(tenant))
        .map(t -> ResponseEntity.ok(t))
        .orElseGet(() -> new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR));
  }

  @XacmlAuthorization(version = XacmlAuthorization.Version.V2)
  @Scope(scope = "pelterel:admin:access")
  @DeleteMapping(path = "/{tenant_id}")
  public ResponseEntity<AdminDeleteResponseData> deleteTenant(
      @Parameter(description = "Target tenant id to delete", required = true)
          @PathVariable("tenant_id")
          String tenantId) {
    // Returns 204 with no body; an ObjectNotFoundException from the service becomes 404 through
    // notFound.
    service.delete(tenantId);
    return ResponseEntity.noContent().build();
  }

  /**
   * Catch-all handler: Spring picks the most specific matching handler, so the narrower handlers
   * below win over this one for their exception types.
   */
  @ExceptionHandler(value = {Exception.class})
  public ResponseEntity<Object> otherErrors(Exception ex) {
    return new ResponseEntity<>(ex.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR);
  }

  @ExceptionHandler(value = {ObjectNotFoundException.class})
  public ResponseEntity<Object> notFound(ObjectNotFoundException ex) {
    return new ResponseEntity<>(HttpStatus.NOT_FOUND);
  }

  @ExceptionHandler(value = {AccessDeniedException.class})
  public ResponseEntity<Object> accessDenied(AccessDeniedException ex) {
    return RestEndpointSupport.prepareErrorResponse(
        ex, ex.getMessage(), new HttpHeaders(), HttpStatus.FORBIDDEN);
  }

  @ExceptionHandler(value = {DataIntegrityViolationException.class})
  public ResponseEntity<Object> dataIntegrityErrors(DataIntegrityViolationException ex) {
    // A PostgreSQL cause is reported as 409 with its message; any other integrity error gives 500
    // with no body.
    if (ex.getCause() instanceof PSQLException) {
      return psqlErrors((PSQLException) ex.getCause());
    }
    return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
  }

  @ExceptionHandler(MethodArgumentNotValidException.class)
  public ResponseEntity<Object> validationErrors(MethodArgumentNotValidException ex) {
    // Keyed by field name, so a field that fails two constraints keeps only the last message; a
    // body without tenantName gives {"tenantName": "tenantName is required"}.
    Map<String, String> errors = new HashMap<>();
    ex.getBindingResult()
        .getAllErrors()
        .forEach(error -> errors.put(((FieldError) error).getField(), error.getDefaultMessage()));
    return new ResponseEntity<>(errors, HttpStatus.BAD_REQUEST);
  }

  @ExceptionHandler(value = PSQLException.class)
  public final ResponseEntity<Object> psqlErrors(PSQLException ex) {
    // Also reached directly when a PSQLException is thrown unwrapped.
    return new ResponseEntity<>(ex.getMessage(), HttpStatus.CONFLICT);
  }
}
