package org.pelterel.host;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.pelterel.api.exception.ObjectNotFoundException;
import org.pelterel.api.service.TenantService;
import org.pelterel.api.tenant.Tenant;
import org.springframework.jdbc.core.JdbcTemplate;

/** Host stand-in: the host's TenantService, kept in PostgreSQL. */
public class JdbcTenantService implements TenantService {

  private final JdbcTemplate jdbc;
  private final ObjectMapper json = new ObjectMapper();

  public JdbcTenantService(DataSource dataSource) {
    jdbc = new JdbcTemplate(dataSource);
    jdbc.execute(
        "CREATE TABLE IF NOT EXISTS tenant (sys_id smallserial PRIMARY KEY,"
            + " tenant_id text NOT NULL UNIQUE, tenant_name text NOT NULL, tenant_properties text)");
  }

  @Override
  public String create(Tenant tenant) {
    jdbc.update(
        "INSERT INTO tenant (tenant_id, tenant_name, tenant_properties) VALUES (?, ?, ?)",
        tenant.getTenantId(), tenant.getTenantName(), toJson(tenant.getTenantProperties()));
    return tenant.getTenantId();
  }

  @Override
  public List<Tenant> getAll() {
    return jdbc.query("SELECT * FROM tenant", this::toTenant);
  }

  @Override
  public Tenant update(Tenant tenant) {
    String sql = "UPDATE tenant SET tenant_name = ?, tenant_properties = ? WHERE tenant_id = ?";
    found(
        jdbc.update(sql, tenant.getTenantName(), toJson(tenant.getTenantProperties()),
            tenant.getTenantId()),
        tenant.getTenantId());
    return tenant;
  }

  @Override
  public void delete(String tenantId) {
    found(jdbc.update("DELETE FROM tenant WHERE tenant_id = ?", tenantId), tenantId);
  }

  private static void found(int rows, String tenantId) {
    if (rows == 0) {
      throw new ObjectNotFoundException("No tenant with id[" + tenantId + "]");
    }
  }

  @Override
  public Optional<Tenant> findBy(String tenantId) {
    return jdbc.query("SELECT * FROM tenant WHERE tenant_id = ?", this::toTenant, tenantId)
        .stream()
        .findFirst();
  }

  @Override
  public Short getSysTenantByTenantId(Object tenantId) {
    return jdbc.query(
            "SELECT sys_id FROM tenant WHERE tenant_id = ?", (rs, i) -> rs.getShort(1), tenantId)
        .stream()
        .findFirst()
        .orElse(null);
  }

  private String toJson(Map<String, Object> properties) {
    try {
      return json.writeValueAsString(properties);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private Tenant toTenant(ResultSet rs, int row) throws SQLException {
    try {
      return new StoredTenant(
          rs.getString("tenant_id"),
          rs.getString("tenant_name"),
          json.readValue(rs.getString("tenant_properties"), Map.class));
    } catch (JsonProcessingException e) {
      throw new SQLException(e);
    }
  }

  /** A tenant as read from the table. */
  record StoredTenant(String tenantId, String tenantName, Map<String, Object> tenantProperties)
      implements Tenant {

    @Override
    public String getTenantId() {
      return tenantId;
    }

    @Override
    public String getTenantName() {
      return tenantName;
    }

    @Override
    public Map<String, Object> getTenantProperties() {
      return tenantProperties;
    }
  }
}
